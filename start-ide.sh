#!/bin/sh
# Builds the plug-in and starts the Eclipse 4.26 IDE workbench from Debian's packages with it installed.
# Usage: ./start-ide.sh [WORKSPACE]   (default: target/workspace). Needs a display (DISPLAY).
# The JVM's working directory is this project's root; stubs/layout.sh lays out its parent folder as the
# IDE's install (tools/, config/, compilers/), where the handlers look for the tools.
set -e
cd "$(dirname "$0")"
workspace=$(realpath -m "${1:-target/workspace}")
mvn -B -q package -DskipTests
sh stubs/layout.sh
# The bundles of the tests' runtime: Debian's Eclipse bundles and the Maven Central jars of platform.target
# (fetched into the local repository by the build), but for Debian's JXPath (Maven Central's needs
# javax.servlet.jsp, Debian's does not) and Debian's batik and SAC bundles for the plain jars that the
# target platform wraps for the tests.
repo=$HOME/.m2/repository
plugins=/usr/lib/eclipse/plugins
jars="$(ls $plugins/*.jar | grep -v -e /org.eclipse.osgi_ -e equinox.launcher -e osgi.services)
 $(sed -n '/missingManifest="error"/,/<\/location>/s|.*<groupId>\(.*\)</groupId><artifactId>\(.*\)</artifactId><version>\(.*\)</version>.*|\1 \2 \3|p' platform.target |
   while read -r g a v; do echo "$repo/$(echo "$g" | tr . /)/$a/$v/$a-$v.jar"; done | grep -v jxpath)
 /usr/share/java/batik-css.jar /usr/share/java/batik-util.jar /usr/share/java/batik-i18n.jar
 /usr/share/java/batik-gui-util.jar /usr/share/java/xml-apis-ext.jar /usr/share/java/commons-jxpath.jar
 $(pwd)/target/com.talveren.ide-1.0.0-SNAPSHOT.jar"
bundles=""
for j in $jars; do
	entry="reference:file:$j"
	case "$j" in
	*/org.eclipse.equinox.common_*|*/org.apache.felix.scr-*|*/org.eclipse.equinox.event_*) entry="$entry@2:start";;
	*/org.eclipse.core.runtime_*) entry="$entry@start";;
	esac
	bundles="$bundles${bundles:+,}$entry"
done
rm -rf target/ide-configuration; mkdir -p target/ide-configuration
cat > target/ide-configuration/config.ini <<EOC
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
osgi.framework=file:$plugins/org.eclipse.osgi_3.18.200.jar
osgi.install.area=file:$(pwd)/target/
eclipse.application=org.eclipse.ui.ide.workbench
EOC
exec java -jar $plugins/org.eclipse.equinox.launcher_1.6.400.jar -configuration target/ide-configuration \
	-data "$workspace" -consoleLog -nosplash
