#!/usr/bin/env bash
# Resource step of the build (run by Maven in generate-sources): unpacks the AARs, puts their
# classes on the class path (the androidx.test ones on the tests'), makes R with aapt and tells
# Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar-x"; mkdir -p "$T/aar-x" "$T/classes" "$T/test-libs" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res_args=(); packages=()
for aar in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  case "$aar" in */aar-test/*) dest="$T/test-libs";; *) dest="$T/classes";; esac
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest"
  case "$aar" in */aar-test/*) continue;; esac
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -F "$T/resources.ap_"
# The school server stand-in's TLS key; the tests' JVM trusts the same store (pom.xml's argLine).
[ -f "$T/school-tls.p12" ] || keytool -genkeypair -keystore "$T/school-tls.p12" -storetype PKCS12 \
  -storepass school-stand-in -alias school -keyalg RSA -keysize 2048 -validity 3650 -dname CN=school.example \
  -ext SAN=dns:update.example,dns:www.device-vendor.example,dns:www.visitor-sync.example,dns:files.school.example
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
EOF
