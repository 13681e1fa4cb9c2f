#!/usr/bin/env bash
# Makes what the Android build tools would: unpacks the AARs that maven-dependency-plugin copied
# (target/aars/main for the app, target/aars/test for the tests), puts their classes on the class
# path (target/classes, target/test-classes), and links the app's resources with theirs through
# Debian's aapt into R.java (target/generated-sources/r) and target/resources.apk for Robolectric.
# Usage: build/android.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1 framework=$2
res_args=() packages=()

unpack() { # unpack AAR_DIR CLASSES_DIR
  local aar name dir
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar) dir=$target/aar/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] || continue
        # unzip answers 11 where an exclusion matched nothing: not an error
        unzip -qq -o "$jar" -d "$2" -x 'META-INF/*' '*/R.class' '*/R$*.class' || [ $? -eq 11 ]
      done
    fi
    if [ "$2" = "$target/classes" ] && [ -d "$dir/res" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.apk"
