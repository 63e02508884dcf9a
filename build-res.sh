#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after dependency:build-classpath has
# written the AARs, in dependency order, to target/aars.txt.
#  - every AAR's classes.jar is unzipped into target/classes (compile + test class path);
#  - aapt compiles src/main/res with every AAR's res/ as overlays into target/resources.ap_
#    (read by Robolectric, see src/test/resources/com/android/tools/test_config.properties)
#    and writes R.java for the app and for each library package that has resources
#    into target/generated-sources/r (added as a source root by build-helper-maven-plugin).
set -euo pipefail
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  apt-get update && apt-get install -y aapt android-framework-res
fi
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
res=() pkgs=() n=0
for aar in $(tr ':' ' ' < "$T/aars.txt"); do
  d="$T/aar/$((n += 1))"   # numbered: two AARs are both named runtime-1.1.1.aar
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d "$T/classes"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FW" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
