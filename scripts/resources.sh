#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that target/aars holds onto the class paths
# and compiles src/main/res with their resources into target/resources.ap_ (read by Robolectric)
# and the library R classes (target/generated-sources/r).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
gen=$out/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" "$out/classes" "$out/test-classes"
res_args=() packages=()
unpack() { # unpack AAR CLASSES_DIR
    local dir=$out/aar/$(basename "$1" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    [ -d "$dir/res" ] || return 0
    # aapt1 rejects <id name=…/> in values; the same id written as an item is accepted.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$dir/res")
    local package
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.recyclerview.R is committed; other packages get an R only when their classes use it.
    if [ "$package" != androidx.recyclerview ] && [ -f "$dir/classes.jar" ] \
        && grep -qa "${package//.//}/R\\$" <(unzip -p "$dir/classes.jar"); then
        packages+=("$package")
    fi
}
for aar in "$out"/aars/main/*.aar; do unpack "$aar" "$out/classes"; done
for aar in "$out"/aars/test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$out/test-classes"; done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$extra" \
    -F "$out/resources.ap_"
# The app's own R is committed with its numeric ids (res/values/public.xml pins them).
rm -f "$gen/com/example/dawnweibo/R.java"
