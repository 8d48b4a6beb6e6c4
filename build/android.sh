#!/usr/bin/env bash
# Android build step, run by pom.xml in generate-sources with the build directory as $1.
# Maven puts no AAR on a class path: this unpacks the AARs that maven-dependency-plugin copied,
# puts their classes.jar on the main (aar/main) or test (aar/test) class path, then has Debian's
# aapt compile the app's resources together with the AARs' into R.java and an .ap_ file, which
# Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk

unpack() {
    find "$1" -name '*.aar' | sort | while read -r aar; do
        [ -d "${aar%.aar}" ] || python3 -m zipfile -e "$aar" "${aar%.aar}"
        python3 -m zipfile -e "${aar%.aar}/classes.jar" "$2"
    done
}

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

res=(-S src/main/res)
for dir in $(find "$target/aar/main" -mindepth 2 -type d -name res -prune | sort); do
    res+=(-S "$dir")
done
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/btool.ap_"
echo "android_resource_apk=$target/btool.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
