#!/bin/sh
# Starts the Oracle script converter (OracleMigration). Build it first with: mvn package
#   sh dsc.sh -I|--input-script-path <in> -O|--output-script-path <out> -VN|--version-number <V1R7|V1R8_330> [-L|--log-folder <log>]
#   sh dsc.sh -V|--version
#   sh dsc.sh -H|--help
DSC_HOME=$(cd "$(dirname "$0")" && pwd)
JAR="$DSC_HOME/target/oracle-migration.jar"
if [ ! -f "$JAR" ]; then
	echo "$JAR not found: build the program first with: mvn package"
	exit 1
fi

INPUT=""
OUTPUT=""
VERSION=""
LOG="$DSC_HOME/log"
SINGLE=""
while [ $# -gt 0 ]; do
	case "$1" in
		-I|--input-script-path) INPUT="$2"; shift ;;
		-O|--output-script-path) OUTPUT="$2"; shift ;;
		-VN|--version-number) VERSION="$2"; shift ;;
		-L|--log-folder) LOG="$2"; shift ;;
		*) SINGLE="$1" ;;
	esac
	[ $# -gt 0 ] && shift
done

run() {
	java -Dconfig.dir="$DSC_HOME/config" -DLOGFILE_PATH="$LOG" -jar "$JAR" "$@"
}

# A single argument asks for the version or the help; anything incomplete shows the help.
if [ -n "$SINGLE" ] || [ -z "$INPUT" ] || [ -z "$OUTPUT" ] || [ -z "$VERSION" ]; then
	run "${SINGLE:--H}"
else
	run "$INPUT" "$OUTPUT" "$VERSION"
fi
