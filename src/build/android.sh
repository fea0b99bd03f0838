#!/usr/bin/env bash
# Does the Android Gradle plugin's part of the build for Maven: unpacks the androidx AARs that
# dependency:build-classpath listed, makes R.java and the resource apk with Debian's aapt, and
# writes the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/../.."
root=$(pwd)
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r

res=()
packages=()
# $1: the AAR; $2: the folder that gets its classes
unpack() {
    local dir=$t/aar/$(basename "$1" .aar)
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    rm -rf "$2/META-INF"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # This aapt takes <item type="id"/>, not <id/>
        find "$dir/res" -name '*.xml' -path '*values*' \
            -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
}

main_aars=$(tr ':' ' ' < $t/aar-main.txt)
for aar in $main_aars; do
    unpack "$aar" $t/classes
done
for aar in $(tr ':' ' ' < $t/aar-test.txt); do
    case " $main_aars " in
        *" $aar "*) ;;
        *) unpack "$aar" $t/test-classes ;;
    esac
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I $framework \
    -J $t/generated-sources/r -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$root/src/main/assets
android_resource_apk=$root/$t/resources.ap_
android_custom_package=jp.selnelio.sptdcv180_2stroke_ns400r_3d
EOF
