#!/usr/bin/env bash
# Run by Maven before the compile: unpacks the libraries that it copied to target/libs into
# target/classes, and links the app's, Capacitor's ($1) and the AARs' resources with Debian's aapt
# into target/app.apk, the apk that Robolectric loads, writing the libraries' R classes.
set -euo pipefail
cap=$1 t=target
rm -rf $t/aar $t/lstar && mkdir -p $t/aar $t/classes $t/lstar/res/values $t/generated-sources/r
res=() pkgs=com.getcapacitor.android
for lib in $t/libs/*; do
    case $lib in
        *.jar) unzip -qo "$lib" -d $t/classes ;;
        *.aar) d=$t/aar/$(basename "$lib" .aar)
            unzip -qo "$lib" -d "$d" && unzip -qo "$d/classes.jar" -d $t/classes
            pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
            if [ -d "$d/res" ]; then
                # aapt v1 doesn't know the <id name="x"/> shorthand.
                find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
                res+=(-S "$d/res")
            fi ;;
    esac
done
# androidx.core declares android:lStar (API 31), which Debian's framework-res.apk lacks: a tiny
# include of package "android" declares it at its public id.
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
    > $t/lstar/res/values/lstar.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" \
    -A "$cap/assets" -I /usr/share/android-framework-res/framework-res.apk -I $t/lstar.apk \
    --extra-packages "$pkgs" -J $t/generated-sources/r -F $t/app.apk
# The committed R.java stays the app's R.
rm $t/generated-sources/r/work/primarch/tablefor6/R.java
mkdir -p $t/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.apk" \
    > $t/test-classes/com/android/tools/test_config.properties
