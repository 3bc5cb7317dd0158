#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes into target/classes,
# makes R and the resource package with aapt, and compiles the JNI library with gcc.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$1
framework=/usr/share/android-framework-res/framework-res.apk

# AARs: classes.jar into target/classes, res/ kept for aapt
mkdir -p "$target/classes" "$target/aar-res"
res_args=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        # androidx.test (Robolectric's) is for the tests alone
        out="$target/classes"
        case "$name" in androidx.*) out="$target/test-classes" ;; esac
        mkdir -p "$out"
        unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*' || [ $? = 11 ]
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
done

# R classes and the resource package that Robolectric reads
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages com.selrato.glview:android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat:de.keyboardsurfer.android.widget.crouton

# the JNI library jni_image_processor, for this machine
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$target/jni"
gcc -O2 -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/jni/libjni_image_processor.so" "$base"/src/main/jni/*.c -lm
