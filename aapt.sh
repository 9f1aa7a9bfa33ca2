#!/bin/bash
# Unpacks the aar dependencies: classes onto the class path, res into aapt, then makes R and the resource apk.
set -e
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/aar/test-classes $t/generated-sources/r $t/res-test/com/android/tools
res=() pkgs=com.solsavia.randomQuestions:com.solsavia.aboutlib:com.solsavia.helplib
for kind in main test; do
  for a in $t/aar/$kind/*.aar; do
    [ -e "$a" ] || continue
    d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
    out=$t/classes; [ $kind = test ] && out=$t/aar/test-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d $out -x 'META-INF/*'; done
    if [ $kind = main ]; then
      [ -d "$d/res" ] && res+=(-S "$d/res")
      pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
  done
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" -F $t/resources.ap_
printf 'android_resource_apk=%s/%s/resources.ap_\nandroid_merged_manifest=%s/src/main/AndroidManifest.xml\nandroid_custom_package=com.solsavia.randomQuestions\n' "$PWD" $t "$PWD" > $t/res-test/com/android/tools/test_config.properties
