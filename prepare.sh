#!/bin/sh
# unpack the support library's AARs: classes into target/classes, resources for aapt
set -e
mkdir -p target/aar target/classes target/generated-sources/r target/test-classes/com/android/tools
pkgs=""; res=""
for a in target/aars/*.aar; do
  n=$(basename "$a" .aar); d=target/aar/$n; mkdir -p "$d"; (cd "$d" && jar xf "../../../$a")
  [ -f "$d/classes.jar" ] && (cd target/classes && jar xf "../../$d/classes.jar")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res="$res -S $d/res"; p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); pkgs="$pkgs:$p"; fi
done
rm -rf target/classes/META-INF
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -M src/main/AndroidManifest.xml -S src/main/res $res -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_
printf 'android_merged_manifest=%s\nandroid_merged_resources=%s\nandroid_resource_apk=%s\nandroid_custom_package=melvelin.anew.www.panku.com.newzztitle\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/res" "$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
