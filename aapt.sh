#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars and builds the app's resources with aapt:
# R.java into target/generated-sources/r, the resource apk (with the assets) for Robolectric.
set -e
cd "$(dirname "$0")"
res=()
for aar in target/aars/*.aar; do
    dir=target/aars/$(basename "$aar" .aar)
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    # androidx.test's classes are for the tests alone
    classes=target/classes
    case "$aar" in target/aars/androidx.test.*) classes=target/test-classes ;; esac
    mkdir -p "$classes"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -J target/generated-sources/r -F target/resources.ap_
