#!/usr/bin/env bash
# Maven's resource step: unpacks the AARs (their classes onto the class paths), runs aapt over the app's and the AARs'
# resources (R classes, resource apk) and writes the test_config.properties through which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")"
t="$PWD/target"
res=(-S src/main/res); pkgs=()
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
unpack() {  # unpacks the AAR $1 into a folder of its name and its classes.jar into $2; prints the folder
  local d="${1%.aar}"
  mkdir -p "$d" && (cd "$d" && jar xf "$1") && (cd "$2" && jar xf "$d/classes.jar") && echo "$d"
}
for a in "$t"/aar/*.aar; do
  d=$(unpack "$a" "$t/classes")
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for a in "$t"/aar-test/*.aar; do unpack "$a" "$t/test-classes" > /dev/null; done
aapt package -f -m --auto-add-overlay --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/app.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
PROPS
