#!/usr/bin/env bash
# Makes what Maven can't from the AARs: build/android-libs.jar (their classes, jetified where they use
# the old support library, and the R classes) and build/resources.ap_ (resources linked by aapt, read
# by Robolectric). Run it before mvn, and again when dependencies or src/main/res change.
set -euo pipefail
cd "$(dirname "$0")"
B=build
rm -rf $B && mkdir -p $B/aar $B/classes $B/gen $B/res
jar cf $B/android-libs.jar -C $B/classes .
mvn -q dependency:copy-dependencies -DincludeTypes=aar -Dmdep.prependGroupId=true -DoutputDirectory=$B/aar
mvn -q -Pjetify dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=$B/jetifier.cp
cat > $B/Jetify.java <<'JAVA'
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) {
        Set<FileMapping> mappings = new HashSet<>();
        for (int i = 0; i < args.length; i += 2) {
            mappings.add(new FileMapping(new File(args[i]), new File(args[i + 1])));
        }
        Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null)
            .transform2(mappings, true, false);
    }
}
JAVA
old=$(ls $B/aar/com.afollestad.material-dialogs.*.aar $B/aar/me.zhanghai.*.aar)
java -cp "$(cat $B/jetifier.cp)" $B/Jetify.java $(for f in $old; do echo "$f $f.jetified"; done)
for f in $old; do mv "$f.jetified" "$f"; done
packages=() resdirs=()
for aar in $B/aar/*.aar; do
  d=$B/res/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $B/classes; done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt v1 takes ids declared in values files only as <item type="id">
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    resdirs+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -J $B/gen --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $B/resources.ap_
javac -nowarn -d $B/classes $(find $B/gen -name R.java)
mkdir -p $B/classes/com/android/tools
cat > $B/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$B/assets
android_resource_apk=$PWD/$B/resources.ap_
android_custom_package=acr.browser.lightning
PROPS
jar cf $B/android-libs.jar -C $B/classes .
