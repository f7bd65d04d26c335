#!/bin/bash
# Puts the unpacked AARs' classes on the class path and links the app's and the libraries' resources
# with Debian's aapt into R.java and target/resources.ap_, which Robolectric reads.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES=(-S src/main/res)
PKGS=()
for f in $T/aar-files/*; do
    d=$T/aars/$(basename "${f%.*}")
    [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$f" -d "$d"; }
done
# The app calls isHeaderShown() on the pull-to-refresh views (a refresh pulled from the top rather
# than the bottom); the served 2.1.1 source lacks it, so it is added here.
PTR=$(ls $T/aars/*pulltorefresh*/src/com/handmark/pulltorefresh/library/PullToRefreshBase.java)
grep -q isHeaderShown "$PTR" || sed -i 's/^\t\treturn mCurrentMode;$/&\n\t}\n\n\tpublic final boolean isHeaderShown() {\n\t\treturn getCurrentMode() == Mode.PULL_FROM_START;/' "$PTR"
for d in $T/aars/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $T/classes
    done
    if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
        RES+=(-S "${d}res")
        PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
    fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r --extra-packages "$EXTRA" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.oblevik.pet
PROPS
