/*
 * Stand-in for the company's welder sign-in service (WelderHandler.axd), which is not here. It holds
 * welders, from welders.json beside this file or set by a test or run, and answers the app's
 * get_welder and get_profiles calls from them as JSON: a welder only for the right user name and
 * password, or for a known reference; otherwise {"Error":"<code>:<text>"}, with 1 for an unknown
 * welder, 2 for a wrong user name or password and 3 for a disabled welder.
 */
package uk.co.elririx.smartpressure.standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class WelderService {

    public static class Welder {
        public String Reference;
        public String Name;
        public String Username;
        public String Password;
        public boolean Disabled;
        public List<Map<String, String>> Profiles;
    }

    public final List<Welder> welders = new CopyOnWriteArrayList<>();

    public WelderService() {
        File data = new File("stubs/host/uk/co/elririx/smartpressure/standin/welders.json");
        try (Reader reader = new FileReader(data)) {
            welders.addAll(new Gson().<List<Welder>>fromJson(reader, new TypeToken<List<Welder>>() { }.getType()));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + data.getAbsolutePath(), e);
        }
    }

    public Welder welder(String username) {
        return welders.stream().filter(w -> w.Username.equalsIgnoreCase(username)).findFirst().orElse(null);
    }

    StandInServers.Answer handle(String rawQuery) {
        return new StandInServers.Answer(200, new Gson().toJson(answer(query(rawQuery))));
    }

    Object answer(Map<String, String> query) {
        String operation = String.valueOf(query.get("operation"));
        if (operation.equals("get_welder")) {
            Welder found;
            if (query.containsKey("reference")) {
                found = welders.stream().filter(w -> w.Reference.equals(query.get("reference"))).findFirst().orElse(null);
                if (found == null)
                    return error("1:Welder not found");
            } else {
                found = welder(String.valueOf(query.get("username")));
                if (found == null || !found.Password.equals(query.get("password")))
                    return error("2:Invalid user name or password");
            }
            if (found.Disabled)
                return error("3:Welder has been disabled");
            Map<String, String> welder = new HashMap<>();
            welder.put("Reference", found.Reference);
            welder.put("Name", found.Name);
            welder.put("Username", found.Username);
            return welder;
        }
        if (operation.equals("get_profiles")) {
            Welder found = welders.stream().filter(w -> w.Reference.equals(query.get("welder"))).findFirst().orElse(null);
            return found == null ? error("1:Welder not found") : found.Profiles;
        }
        return error("4:Unknown operation " + operation);
    }

    static Map<String, String> error(String error) {
        Map<String, String> answer = new HashMap<>();
        answer.put("Error", error);
        return answer;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return query;
    }
}
