#!/usr/bin/env bash
# Makes what the Maven build compiles and runs against, before Maven starts (Maven puts no AAR on a
# class path): the AARs' classes in one jar, the R classes and resources.ap_ from Debian's aapt,
# Robolectric's test_config.properties, and what points the company's servers at the stand-ins on
# this machine (a hosts file, their certificate and a trust store). Everything goes under
# target/android.
set -euo pipefail
cd "$(dirname "$0")/../.."
out=$PWD/target/android
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)"; exit 1; }

mvn -q -f tools/android/pom.xml generate-resources -Daar.dir="$out/aar"

rm -rf "$out/x" "$out/classes" "$out/gen" "$out/test-config"
mkdir -p "$out/x" "$out/classes" "$out/gen" "$out/test-config/com/android/tools"
res=()
packages="uk.co.elririx.cplogin:uk.co.elririx.cphelpers:uk.co.elririx.cpstatus:uk.co.elririx.cpuploader:uk.co.elririx.smartforms:uk.co.controllpoint.dynamicviewmanager"
for aar in "$out"/aar/*.aar; do
  dir="$out/x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*' 'module-info.class' 2>/dev/null || true
  # an AAR with resources of its own needs its res folder and an R class in its own package
  if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
    res+=(-S "$dir/res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
(cd "$out/classes" && jar cf "$out/aar-classes.jar" .)

aapt package -f -m --auto-add-overlay -J "$out/gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" --extra-packages "$packages" -F "$out/resources.ap_"

cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=uk.co.elririx.smartpressure
PROPS

# The stand-in servers' certificate, a trust store holding it, and their host names on this machine
hosts="www.app-backend.example www.uploads.example"
if [ ! -f "$out/standin-trust.p12" ]; then
  rm -f "$out/standin-keys.p12"
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext "SAN=$(printf 'dns:%s,' $hosts | sed 's/,$//')" -keystore "$out/standin-keys.p12" -storetype PKCS12 \
    -storepass standin -keypass standin >/dev/null 2>&1
  keytool -exportcert -alias standin -keystore "$out/standin-keys.p12" -storepass standin -file "$out/standin.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias standin -file "$out/standin.cer" -keystore "$out/standin-trust.p12" \
    -storetype PKCS12 -storepass standin >/dev/null 2>&1
fi
printf '127.0.0.1 localhost %s\n' "$hosts" > "$out/hosts"
