#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the .aar libraries (their classes.jar into the
# main classes or, for test-only ones, a folder on the test classpath), then compiles the resources
# with Debian's aapt into R.java (final ints) and resources.ap_, and writes the
# test_config.properties through which Robolectric finds them.
# Usage: aapt.sh <build dir> <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")"
out=$1
framework=$2
mkdir -p "$out/aar" "$out/classes" "$out/aar-test-classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

res_args=()
packages=()
for aar in "$out"/aar-main/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$out/classes"
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$out"/aar-test/*.aar; do
    [ -e "$out/aar-main/$(basename "$aar")" ] && continue
    dir="$out/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$out/aar-test-classes"
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" "${assets[@]}" -I "$framework" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.cysalio.saad.lamjarred.arabicsong
EOF
