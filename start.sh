#!/usr/bin/env bash
# The start command: runs the app in Robolectric (start/com/poc/foesnip/StartApp.kt). See README.
#   ./start.sh [--stub] [--port N] [--find NAME [--pick N]] [--screen FILE.png ...]
set -euo pipefail
cd "$(dirname "$0")"
props=()
screens=""
while [ $# -gt 0 ]; do
    case "$1" in
        --stub) props+=(-Dstub=true) ;;
        --port) props+=(-Dport="$2"); shift ;;
        --find) props+=(-Dfind="$2"); shift ;;
        --pick) props+=(-Dpick="$2"); shift ;;
        --screen) screens="${screens:+$screens,}$(realpath "$2")"; shift ;;
        *) echo "unknown option $1" >&2; exit 2 ;;
    esac
    shift
done
exec mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DredirectTestOutput=false \
    "${props[@]}" -Dscreens="$screens"
