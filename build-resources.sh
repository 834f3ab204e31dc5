#!/usr/bin/env bash
# Unpacks each aar into a folder of its own and puts its classes on the classpath: the app's into
# the build's classes, the tests' into a folder that Surefire adds to the test classpath. Then
# Debian's aapt builds R (for the app and for each of the app's aars with resources) and the
# resource apk.
# Arguments: app aars, classes, generated sources, resource apk, framework-res.apk, test aars,
# test aars' classes.
set -e
aars=$1 classes=$2 generated=$3 apk=$4 framework=$5 test_aars=$6 test_aar_classes=$7
res=() packages=()

# unpack AAR CLASSES: unpacks AAR beside itself and its jars into CLASSES
unpack() {
    local dir=${1%.aar}
    rm -rf "$dir" && mkdir -p "$dir" "$2" && (cd "$dir" && jar xf "$1")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$2" && jar xf "$jar"); fi
    done
}

for aar in "$test_aars"/*.aar; do
    unpack "$aar" "$test_aar_classes"
done
for aar in "$aars"/*.aar; do
    unpack "$aar" "$classes"
    dir=${aar%.aar}
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p "$generated"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" --extra-packages "$extra" -J "$generated" -F "$apk"
