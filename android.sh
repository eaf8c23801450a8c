#!/usr/bin/env bash
# Build step that Maven runs (pom.xml, generate-sources): unpacks the AARs that maven-dependency-plugin
# copied, puts their classes where kotlinc, javac and surefire see them, and makes R and the resource
# APK with Debian's aapt. Needs: aapt, android-framework-res, unzip.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/test-aar $t/aar-classes $t/test-aar-classes $t/generated-sources/r
mkdir -p $t/aar $t/aar-classes $t/test-aar-classes $t/classes $t/generated-sources/r \
         $t/test-classes/com/android/tools

unpack() { # unpack AAR-FILE CLASSES-DIR UNPACK-DIR
    local d=$3/$(basename "$1" .aar)
    mkdir -p "$d" && unzip -q -o "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$2"
    done
    return 0
}
for a in $t/aars/*.aar; do unpack "$a" $t/aar-classes $t/aar; done
# kotlinc resolves nested classes from jars only, javac and surefire read target/classes
(cd $t/aar-classes && jar cf ../aars.jar .)
cp -r $t/aar-classes/. $t/classes/
for a in $t/test-aars/*.aar; do [ -f "$a" ] && unpack "$a" $t/test-aar-classes $t/test-aar; done

# R for the app and for every library that has resources, all with the same ids
res=() packages=()
for d in $t/aar/*/; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" --extra-packages "$extra" \
    -J $t/generated-sources/r -F $t/resources.ap_

# what Robolectric reads to find the manifest and the resources
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
EOF
