#!/bin/bash
# The Android part of the Maven build: unpacks the AARs that maven-dependency-plugin copied (their
# classes into the class output, their res for aapt), makes R with Debian's aapt for the app, for
# com.rentevio.ik and for each AAR package, compiles src/main/aidl with Debian's aidl, and writes the
# test_config.properties through which Robolectric finds the resource table and the manifest.
set -e
target=$1
base=$(cd "$(dirname "$0")/../.." && pwd)
gen="$target/generated-sources"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen/r" "$gen/aidl"
res=(-S "$base/src/main/res")
packages=com.rentevio.ik
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    case "$name" in
        androidx.test.*) out="$target/test-classes" ;;
        *) out="$target/classes" ;;
    esac
    if [ ! -f "$dir/.unpacked" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        touch "$dir/.unpacked"
    fi
    if [ -d "$dir/res" ] && [ "$out" = "$target/classes" ]; then
        res+=(-S "$dir/res")
        packages="$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
    fi
done

aapt package -f -m --auto-add-overlay -J "$gen/r" -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    $([ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets") -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" -F "$target/resources.ap_"

if [ -d "$base/src/main/aidl" ]; then
    find "$base/src/main/aidl" -name '*.aidl' | while read -r f; do
        aidl -I"$base/src/main/aidl" -o"$gen/aidl" "$f"
    done
fi

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.rentevio.smartclass.teacher
PROPS
