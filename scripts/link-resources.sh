#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (and target/aar-test), puts their classes on the
# class path, and links their resources with the app's own through Debian's aapt (v1) into the R
# classes and the resource table that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: folder of AARs, $2: where their classes go
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        out="$1-unpacked/$(basename "$aar" .aar)"
        rm -rf "$out" && mkdir -p "$out"
        unzip -qo "$aar" -d "$out"
        [ -f "$out/classes.jar" ] && unzip -qo "$out/classes.jar" -d "$2"
        for lib in "$out"/libs/*.jar; do
            [ -e "$lib" ] && unzip -qo "$lib" -d "$2"
        done
        if [ -d "$out/res" ]; then
            # Debian's framework is Android 10: resources for later versions name what it lacks. A
            # layout may name an id that a later file declares.
            find "$out/res" -maxdepth 1 -type d -regex '.*-v[3-9][0-9]' -exec rm -rf {} +
            find "$out/res" -path '*/layout*/*.xml' -print0 | xargs -0 -r sed -i 's#"@id/#"@+id/#g'
            # aapt v1 reads neither <id name="x"/> nor the API 31 attribute android:lStar, and
            # refuses a format given again to a framework attribute or a fraction in a dimen.
            find "$out/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
                -e 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' \
                -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
            # Nor aapt2's macros: each @macro/ reference gets the macro's value.
            macros=$(cat "$out"/res/values/*.xml 2>/dev/null | grep -o '<macro name="[^"]*">[^<]*</macro>' |
                sed -E 's#<macro name="([^"]*)">([^<]*)</macro>#s|@macro/\1"|\2"|g;s|>@macro/\1<|>\2<|g#' || true)
            if [ -n "$macros" ]; then
                find "$out/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E -e "$macros" -e '/<macro name=/d'
            fi
        fi
    done
}

unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

res_args=(-S src/main/res)
packages=(com.lanvino.common)
for dir in "$target"/aar-unpacked/*; do
    [ -f "$dir/AndroidManifest.xml" ] || continue
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework" \
    -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"
