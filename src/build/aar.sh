#!/usr/bin/env bash
# Joins the AARs that Maven copied into target/aar: their classes into target/classes, their
# resources with the app's through aapt into target/resources.ap_ and the R classes, and tells
# Robolectric where those resources are.
set -e
cd "$(dirname "$0")/../.."
t=$PWD/target
res=() packages=()
for aar in "$t"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$t/classes"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
    "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" mm.technomation.mcdczipcode \
    > "$t/test-classes/com/android/tools/test_config.properties"
