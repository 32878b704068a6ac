#!/usr/bin/env bash
# Unpacks the AAR libraries that Maven copied to target/aar, puts their classes on the class
# path (target/classes), and runs Debian's aapt over the app's and the libraries' resources:
# it writes R for every package and the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-unpacked $T/generated-sources/r
mkdir -p $T/aar-unpacked $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
res_args=() pkgs=()
for aar in $T/aar/*.aar; do
    d=$T/aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res_args+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
rm -rf $T/classes/META-INF
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I $FW --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.obmeza.android
PROPS
