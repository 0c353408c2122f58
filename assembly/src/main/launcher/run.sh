#!/bin/sh
# Starts the program on Equinox. Extra arguments are passed through, e.g. the connection settings:
#   run.sh -pluginCustomization ~/calvetro.ini
#   E4_WORK    throw-away dir for -configuration/-data (default: a fresh mktemp dir)
#   E4_LAUNCH  launcher (default: org.eclipse.equinox.launcher.Main) or starter (EclipseStarter.main directly;
#              NOTE: EclipseStarter.main forces osgi.noShutdown=true, so the JVM stays alive after the window closes)
#   E4_VMARGS  extra JVM options; E4_CONFIG_INI another config.ini to use
HERE=$(cd "$(dirname "$0")" && pwd)
WORK=${E4_WORK:-$(mktemp -d /tmp/e4run.XXXXXX)}
rm -rf "$WORK/configuration" "$WORK/workspace"
mkdir -p "$WORK/configuration" "$WORK/workspace"
cp "${E4_CONFIG_INI:-$HERE/configuration/config.ini}" "$WORK/configuration/config.ini"
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java
OSGI_JAR=$(ls "$HERE"/plugins/org.eclipse.osgi-*.jar | head -n 1)
LAUNCHER_JAR=$(ls "$HERE"/plugins/org.eclipse.equinox.launcher-*.jar | head -n 1)
if [ "${E4_LAUNCH:-launcher}" = starter ]; then
  CP="$OSGI_JAR"; MAIN=org.eclipse.core.runtime.adaptor.EclipseStarter
else
  CP="$LAUNCHER_JAR"; MAIN=org.eclipse.equinox.launcher.Main
fi
echo "work dir: $WORK" >&2
exec "$JAVA" $E4_VMARGS \
  -Dosgi.install.area="file:$HERE/" \
  -Dosgi.framework="file:$OSGI_JAR" \
  -Dosgi.syspath="$HERE/plugins" \
  -Declipse.e4.inject.javax.warning=false \
  -cp "$CP" $MAIN \
  -configuration "file:$WORK/configuration/" \
  -data "file:$WORK/workspace/" \
  -clean -consoleLog \
  -application org.eclipse.e4.ui.workbench.swt.E4Application \
  -applicationXMI com.calvetro.ui.rcp/Application.e4xmi \
  -clearPersistedState \
  "$@"
