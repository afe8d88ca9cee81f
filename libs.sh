#!/usr/bin/env bash
# Run by Maven before compiling. Fetches the libraries that libs.txt lists (group:artifact:version:type[:scope],
# each without its own dependencies: the list is whole), unzips their classes into target/classes (test scope:
# target/test-classes), and makes R and the resource APK that Robolectric reads with Debian's aapt.
set -euo pipefail
T=$PWD/target L=$PWD/target/libs
if [ ! "$L/done" -nt libs.txt ]; then
  rm -rf "$L" && mkdir -p "$L/aar" "$T/classes" "$T/test-classes"
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>libs</groupId><artifactId>libs</artifactId><version>1</version><dependencies>'
    while IFS=: read -r g a v t s; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><scope>${s:-compile}</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done < libs.txt
    echo '</dependencies></project>'; } > "$L/pom.xml"
  mvn -q -f "$L/pom.xml" dependency:copy-dependencies -Dmdep.useSubDirectoryPerScope=true -DoutputDirectory="$L"
  for f in "$L"/*/*.?ar; do
    out=$T/classes; [[ $f == "$L/test/"* ]] && out=$T/test-classes
    if [[ $f == *.aar ]]; then
      d=$L/aar/$(basename "$f" .aar)
      unzip -qo "$f" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -s "$j" ] || unzip -qo "$j" -d "$out" || [ $? = 1 ]; done
      # aapt 1 reads neither the shorthand <id name=".."/> nor the API 31 attribute android:lStar.
      [ ! -d "$d/res" ] || find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g; /"android:lStar"/d' {} +
    else
      unzip -qo "$f" -d "$out"
    fi
  done
  touch "$L/done"
fi
res=() packages=()
for d in "$L"/aar/*; do
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
rm -rf "$T/gen" && mkdir -p "$T/gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$T/gen" -F "$T/resources.ap_"
# androidx.core reads the index of android:lStar, which is the index of its own lStar once that line is gone.
find "$T/gen" -name R.java -exec sed -i 's/\(.*ColorStateListItem_\)\(lStar = .*\)/&\n\1android_\2/' {} +
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/gen" -name '*.java')
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=org.tortatec.applistbackup\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
