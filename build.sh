#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs into target/classes and links the app's and the
# AARs' resources with Debian's aapt into the APK resources that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target; A=$T/aar; G=$T/generated-sources/r
rm -rf "$A" "$G"; mkdir -p "$A/extra/values" "$G" "$T/classes" "$T/test-classes/com/android/tools"
# aapt 10 knows API 29: android:lStar (API 31) becomes an attribute of the app's own.
echo '<resources><attr name="android_lStar" format="float"/></resources>' > "$A/extra/values/lstar.xml"
res=(-S src/main/res -S "$A/extra")
pkgs=()
for f in "$T"/aar-files/*.aar; do
  d=$A/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's/android:lStar/android_lStar/g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done
aapt package -f --no-crunch --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -F "$T/resources.ap_" -m -J "$G" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R.java (src/main/java) keeps its ids through res/values/public.xml.
rm "$G/com/galrelin/elder/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.galrelin.elder\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
