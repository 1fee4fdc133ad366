#!/bin/bash
# Run by Maven (generate-sources): unpacks the AAR dependencies, builds R and the resource apk
# with aapt, and compiles the native stand-in (stubs/native) with gcc.
set -e
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/native $T/aar-x
RES=() PKGS=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar-x/$(basename "$aar" .aar)
    [ $scope = test ] && [ -e "$T/aar/main/$(basename "$aar")" ] && continue
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$aar" -d "$d"
      for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$jar" ] && { unzip -qo "$jar" -d $out -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; }; done
    fi
    if [ $scope = main ]; then
      [ -d "$d/res" ] && RES+=(-S "$d/res")
      if [ -s "$d/R.txt" ]; then
        PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -A src/main/assets -I $FW -J $T/generated-sources/r ${EXTRA:+--extra-packages $EXTRA} -F $T/resources.ap_
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
gcc -shared -fPIC -I"$JH/include" -I"$JH/include/linux" -o $T/native/libTikTokDL.so stubs/native/TikTokDL.c
