#!/bin/sh
# Stand-in for the installed application's own uninstall script, which is no part of this project.
# It removes nothing: it appends one line with the arguments it was given to uninstall.log in
# ${TMPDIR:-/tmp} and exits 0.
echo "$*" >> "${TMPDIR:-/tmp}/uninstall.log"
exit 0
