/*
 * Finds classes and fields by reflection, optionally filtered by an annotation type. getClasses
 * walks every class name listed in the app's own code file, loads those whose names contain the
 * package name, and keeps the annotated ones; getFields filters a class's public fields the same
 * way. The two methods share no state, and on an exception each returns whatever it had collected
 * so far rather than throwing.
 */
package uk.co.elririx.smartforms.objects;

import android.content.Context;

import dalvik.system.DexFile;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;

public class ReflectionManager {
    public Class[] getClasses(Context context, Class annotation)
    {
        ArrayList<Class> classes = new ArrayList<>();
        DexFile dex = null;
        try {
                // Load the APK's dex file.
                String apkPath = context.getPackageCodePath(); // APK path
                dex = new DexFile(apkPath);
                // Process all classes contained by APK's dex file.
                Enumeration<String> classNameList = dex.entries();
                while (classNameList.hasMoreElements()) {
                    String className = classNameList.nextElement();

                    // If the class is contained by the same package,
                    // load it and check for the requested annotation (if any).
                    if (className.contains(context.getPackageName())) {
                        // This is a substring match, so any class whose full name contains the
                        // package name anywhere is loaded, and Class.forName also runs that
                        // class's static initialisers.
                        Class classForClassName = Class.forName(className);


                        // A null annotation means no filter, so every loaded class is kept.
                        if((annotation==null || classForClassName.isAnnotationPresent(annotation))) {
                            classes.add(classForClassName);
                        }
                    }
                }

        } catch (Exception e) {
            // Any exception ends the whole scan here, and only the classes found before it are
            // returned.
            e.printStackTrace();
        } finally {
            if (dex != null) {
                try {
                    dex.close();
                } catch (IOException ignore) {
                }
            }
        }
        return classes.toArray(new Class[classes.size()]);
    }

    public Field[] getFields(Class clazz, Class annotation)
    {
        ArrayList<Field> fields = new ArrayList<>();
        try {
            // getFields yields only public fields, inherited ones included; a null annotation
            // keeps every one, and a null clazz is caught, giving an empty array.
            for (Field field: clazz.getFields()) {
                if(annotation==null || field.isAnnotationPresent(annotation)) {
                    fields.add(field);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return fields.toArray(new Field[fields.size()]);
    }
}
