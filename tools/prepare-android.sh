#!/usr/bin/env bash
# Run by Maven (generate-sources). 1) fetches the libraries listed in android-deps.txt, each alone
# (versions there are already resolved), and unpacks their classes (an AAR's classes.jar and libs/)
# into target/classes; 2) packages the app's and the AARs' resources with Debian's aapt into
# target/app-resources.apk, and writes the libraries' R classes to target/generated-sources/aapt.
set -euo pipefail
BASEDIR=$1; T=$2; FRAMEWORK_RES=$3
APP_PKG=com.ixtania.app
X=$T/aars-extracted; GEN=$T/generated-sources/aapt
mkdir -p "$T/tmp"

add_jar() {  # services files of several jars share names: append them instead of overwriting
  unzip -qq -o "$1" -x 'module-info.class' 'META-INF/versions/*' 'META-INF/services/*' -d "$T/classes"
  for s in $(unzip -Z1 "$1" 'META-INF/services/*' 2>/dev/null | grep -v '/$'); do
    unzip -p "$1" "$s" >> "$T/classes/$s"
  done
}

if [ ! "$T/libs/.done" -nt "$BASEDIR/android-deps.txt" ]; then
  rm -rf "$T/libs" "$X" "$T/classes"; mkdir -p "$T/libs" "$T/classes/META-INF/services"
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
    grep -v '^#' "$BASEDIR/android-deps.txt" | while IFS=: read -r g a v; do
      t=jar; if [[ $v == *@aar ]]; then t=aar; v=${v%@aar}; fi
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo '</dependencies></project>'; } > "$T/deps-pom.xml"
  mvn -q -B -f "$T/deps-pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
    -DoutputDirectory="$T/libs" -Dmdep.prependGroupId=true
  for f in "$T"/libs/*; do
    if [[ $f == *.aar ]]; then
      d=$X/$(basename "$f" .aar); mkdir -p "$d"
      unzip -q -o "$f" -d "$d" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' 2>/dev/null || true
      for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then add_jar "$j"; fi; done
      # aapt1 (framework of API 29) knows neither android:lStar nor the shorthand <id name="x"/>
      if [ -d "$d/res" ]; then
        grep -rlE 'android:lStar|<id ' "$d/res" | xargs -r sed -i \
          -e 's|<attr name="android:lStar"[[:space:]]*/>|<attr name="android_lStar" format="float"/>|g' \
          -e 's|android:lStar|android_lStar|g' \
          -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' || true
      fi
    else
      add_jar "$f"
    fi
  done
  touch "$T/libs/.done"
fi

res=(); pkgs=()
for d in "$X"/*; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay -M "$BASEDIR/src/main/AndroidManifest.xml" -S "$BASEDIR/src/main/res" "${res[@]}" \
  -I "$FRAMEWORK_RES" -F "$T/app-resources.apk" -J "$GEN" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)"
# src/main/java/com/ixtania/app/R.java is the app's R (res/values/public.xml keeps its ids)
rm -f "$GEN/${APP_PKG//.//}/R.java"
