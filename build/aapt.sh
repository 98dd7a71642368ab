#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (main) and target/aar-test (test only) onto the
# class paths, then makes R and the binary resources (target/resources.ap_) with Debian's aapt, and
# tells Robolectric where they are. Run by exec-maven-plugin in generate-sources.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")/.."
target=target
mkdir -p $target/classes $target/test-classes $target/generated-sources/r $target/exploded
res_args=()
packages=()
unpack() { # aar, classes dir
    local name dir
    name=$(basename "$1" .aar)
    dir=$target/exploded/$name
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$2"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}
for aar in $target/aar/*.aar; do
    unpack "$aar" $target/classes
done
for aar in $target/aar-test/*.aar; do
    [ -f "$target/aar/$(basename "$aar")" ] || unpack "$aar" $target/test-classes
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -J $target/generated-sources/r \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" \
    -I "$framework_res" \
    -F $target/resources.ap_
config=$target/test-classes/com/android/tools
mkdir -p $config
cat > $config/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.ralravik
PROPS
