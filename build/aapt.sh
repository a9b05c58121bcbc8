#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the classes of the Android libraries (AARs)
# onto the class path and links the resources with Debian's aapt against framework-res.apk,
# making R for the app and for each library, and the resource package that Robolectric loads.
set -euo pipefail
framework_res="$1"
cd "$(dirname "$0")/.."
target="$PWD/target"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_dirs=(-S src/main/res)
packages=()
for file in "$target"/aar/*.aar; do
    aar="${file%.aar}"
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    out="$target/classes"
    case "$(basename "$aar")" in monitor-*|espresso-*) out="$target/test-classes" ;; esac
    if [ -f "$aar/classes.jar" ]; then
        unzip -qo "$aar/classes.jar" -d "$out"
    fi
    if [ "$out" = "$target/classes" ] && [ -d "$aar/res" ]; then
        res_dirs+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_dirs[@]}" -I "$framework_res" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=se.talbevex.sprinttimer
PROPS
