#!/usr/bin/env bash
# Unpacks the support-library AARs (classes into target/classes, res for aapt) and runs Debian's aapt,
# which writes R.java and the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/aar $t/test-aar-classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes -x 'META-INF/*'
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for aar in $t/test-aars/*.aar; do
  [ -e "$aar" ] && [ ! -e "$t/aars/$(basename "$aar")" ] || continue
  unzip -p "$aar" classes.jar > $t/tmp-classes.jar && unzip -q -o $t/tmp-classes.jar -d $t/test-aar-classes -x 'META-INF/*'
  rm -f $t/tmp-classes.jar
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/app.ap_
{ printf 'android_resource_apk=%s\n' "$(pwd)/$t/app.ap_"
  printf 'android_merged_manifest=%s\n' "$(pwd)/src/main/AndroidManifest.xml"
  [ -d src/main/assets ] && printf 'android_merged_assets=%s\n' "$(pwd)/src/main/assets"
  printf 'android_custom_package=com.prilato.TheChainsmokers.CloserftHalsey\n'; } > $t/test-classes/com/android/tools/test_config.properties
