#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): Maven resolves the AAR libraries but
# can't put an .aar on a classpath. This unpacks each AAR's classes onto target/classes (test-only AARs
# onto target/test-classes) and has Debian's aapt make the R classes of this library and of every AAR
# that has resources, and target/resources.ap_ for Robolectric. $1: the framework-res.apk to link against.
set -euo pipefail
framework=$1
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

unpack() { # aar, classes folder
    local d="$t/aar-x/$(basename "$1" .aar)"
    unzip -q -o "$1" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    true
}

packages=()
resources=()
for aar in "$t"/aars/*.aar; do
    unpack "$aar" "$t/classes"
    d="$t/aar-x/$(basename "$aar" .aar)"
    if [ -s "$d/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
    if [ -d "$d/res" ]; then
        # aapt 1 reads neither <id name=""/> nor the API 31 attribute android:lStar (framework-res is API 29)
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e 's/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g' {} +
        resources+=(-S "$d/res")
    fi
done
for aar in "$t"/test-aars/*.aar; do
    [ -e "$t/aars/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res \
    "${resources[@]}" -I "$framework" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages "tech.pritafen.ralrirel.ralrirel_android:$extra"
