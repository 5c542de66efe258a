#!/bin/bash
# Build step (run by Maven in generate-sources): unzips the AARs that maven-dependency-plugin
# copied to target/aar (their classes into target/classes, test ones into target/test-classes),
# then runs Debian's aapt once over the app's and the libraries' resources to make every R class
# and the resource package that Robolectric loads (found through test_config.properties).
set -e
T=$PWD/target
rm -rf "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aar/x"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=(); pkgs=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for aar in "$T"/aar/$kind/*.aar; do
    d=$T/aar/x/$(basename "$aar" .aar); mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "$d/classes.jar")
    if [ $kind = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
rm -rf "$T/classes/META-INF" "$T/test-classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.privivio.beast
PROPS
