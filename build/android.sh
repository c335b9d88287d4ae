#!/usr/bin/env bash
# Does the Android build steps that Maven lacks, run by pom.xml before compiling:
# unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes on the
# class paths (test-only AARs on the test class path), makes R for the app and each library with
# Debian's aapt, writes BuildConfig and tells Robolectric where the manifest and resources are.
# Usage: bash build/android.sh <simulating: true|false>
set -euo pipefail
simulating=${1:-false}
t=target
gen=$t/generated-sources/android
rm -rf "$t/aar/unpacked"
mkdir -p "$gen/com/synoto/synoto" "$t/classes" "$t/test-classes/com/android/tools"

res=()
packages=()
unpack() { # $1 aar, $2 where its classes go
    local d=$t/aar/unpacked/$(basename "$1" .aar)
    mkdir -p "$d" && unzip -qo "$1" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
    [ "$2" = "$t/classes" ] || return 0
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
}
for aar in "$t"/aar/main/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/aar/test/*.aar; do
    [ -e "$t/aar/main/${aar##*/}" ] || unpack "$aar" "$t/test-classes"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -J "$gen" -F "$t/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

# Gradle's generated class; only IS_SIMULATING is read. Rewritten each build so the inlined
# constant follows the -Dsimulating property.
cat > "$gen/com/synoto/synoto/BuildConfig.java" <<JAVA
package com.synoto.synoto;

public final class BuildConfig {
    public static final boolean IS_SIMULATING = $simulating;
}
JAVA

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" \
    > "$t/test-classes/com/android/tools/test_config.properties"
