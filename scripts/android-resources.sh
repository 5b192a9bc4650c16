#!/usr/bin/env bash
# Puts the unpacked AARs' classes on the class paths and compiles the app's and the AARs'
# resources with Debian's aapt: R classes for every package, and the resource file that
# Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen="$target/generated-sources/r"
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"

# Each AAR is a zip holding classes.jar, res/ and AndroidManifest.xml: unpack it beside itself.
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
    [ -e "$aar" ] || continue
    [ -d "${aar%.aar}" ] || unzip -q -o "$aar" -d "${aar%.aar}"
done

resdirs=()
packages=()
for aar in "$target"/aars/*/; do
    [ -f "$aar/classes.jar" ] && unzip -q -o "$aar/classes.jar" -d "$target/classes"
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        resdirs+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$target"/test-aars/*/; do
    [ -f "$aar/classes.jar" ] && unzip -q -o "$aar/classes.jar" -d "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m -J "$gen" -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
    "${resdirs[@]}" "${assets[@]}" --auto-add-overlay --extra-packages "$extra" \
    -I "$framework" -F "$target/app.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=com.mivorio.dev893587.app1028214
PROPS
