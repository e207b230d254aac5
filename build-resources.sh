#!/bin/sh
# Unpacks the support-library AARs (their classes into target/classes) and runs aapt to make R and the
# resource package that Robolectric loads.
set -e
T=target
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/classes"
packages=""
libres=""
for aar in "$T"/aar/*.aar; do
    dir="$T/aar-x/$(basename "$aar" .aar)"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
    if [ -d "$dir/res" ]; then
        libres="$libres -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay -0 '' --extra-packages "${packages#:}" \
    -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res $libres \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
