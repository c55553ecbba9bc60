#!/usr/bin/env bash
# The Android build's resource step, run by Maven before javac: unpacks the AARs that Maven copied
# (their classes into target/classes, or target/test-classes for the test AARs), compiles the app's
# and the libraries' resources with Debian's aapt into target/app.apk, writes the libraries' R
# classes (the app's R is src/main/java/.../R.java, pinned by res/values/public.xml), the
# gitBranch and gitHash strings of this checkout, and the test_config.properties that points
# Robolectric at the apk and the manifest.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar-x" "$t/r" "$t/res-git"
mkdir -p "$t/aar-x" "$t/r" "$t/res-git/values" "$t/classes" "$t/test-classes/com/android/tools"

cat > "$t/res-git/values/git.xml" <<XML
<?xml version="1.0" encoding="utf-8"?>
<resources>
    <string name="gitBranch">$(git rev-parse --abbrev-ref HEAD)</string>
    <string name="gitHash">$(git rev-parse --short HEAD)</string>
</resources>
XML

res=()
packages=()
for aar in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
    dir=$t/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    classes=$t/classes
    [[ $aar == */aar-test/* ]] && classes=$t/test-classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || true
    if [ -d "$dir/res" ]; then
        # Debian's aapt takes an id only in the <item type="id"> form.
        { grep -rlZ '<id name=' "$dir/res" || true; } | xargs -0r sed -i 's/<id name=/<item type="id" name=/g'
        res+=(-S "$dir/res")
    fi
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res -S "$t/res-git" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/r" -F "$t/app.apk"
rm "$t/r/com/dravoria/dravoria/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS
