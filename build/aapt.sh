#!/bin/bash
# Unpacks the AAR dependencies (classes onto the class path, res for aapt) and
# generates R with Debian's aapt. Run by Maven (generate-sources) from the project folder.
set -e
FRAMEWORK_RES="$1"
T=target
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/aapt
RES_ARGS=""
PACKAGES=""
unpack() { # aar-file classes-dir
    name=$(basename "$1" .aar)
    dir=$T/aar/$name
    if [ ! -d "$dir" ]; then
        unzip -q -o "$1" -d "$dir"
        # aapt2-only syntax in some library res: <id name="x"/>
        if [ -d "$dir/res" ]; then
            grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
        fi
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*'
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/*'; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS="$RES_ARGS -S $dir/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        PACKAGES="$PACKAGES:$pkg"
    fi
}
MAIN=$(tr ':' '\n' < $T/aar-main.txt | grep -v '^$' || true)
for a in $MAIN; do unpack "$a" $T/classes; done
MAIN_RES="$RES_ARGS"; MAIN_PACKAGES="$PACKAGES"
for a in $(tr ':' '\n' < $T/aar-test.txt | grep -v '^$' || true); do
    echo "$MAIN" | grep -qxF "$a" || unpack "$a" $T/test-classes
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
    -S src/main/res $MAIN_RES $ASSETS --extra-packages "${MAIN_PACKAGES#:}" \
    -J $T/generated-sources/r -F $T/aapt/resources.ap_
