#!/usr/bin/env bash
# Build step, run by Maven in generate-sources after target/aars.txt lists the AARs: unpacks each
# AAR, puts its classes in target/classes, and compiles the app's resources with theirs into
# target/resources.ap_ (read by Robolectric) and the R classes in target/generated-sources/r.
# The me.dm7.barcodescanner R classes are the project's own (src/main/java), so none is made here.
set -euo pipefail
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r
res=() packages=() n=0
for aar in $(tr ':' ' ' < $t/aars.txt); do
  n=$((n + 1)); d=$t/aar/$n-$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
  [ -d "$d/res" ] && res+=(-S "$d/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  if [ -s "$d/R.txt" ] && [[ $package != me.dm7.barcodescanner.* ]]; then packages+=("$package"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
