#!/bin/bash
# Stops the local backend that start.sh started, by the process ids in data/*.pid.
DIR="$(cd "$(dirname "$0")" && pwd)"
DATA="$DIR/data"

# stop NAME SIGNAL COMMAND: ends the process of data/NAME.pid if it is still that command.
stop() {
    local file="$DATA/$1.pid" pid
    [ -f "$file" ] || return 0
    pid="$(head -1 "$file")"
    if [ "$(ps -p "$pid" -o comm= 2>/dev/null)" = "$3" ]; then
        kill -"$2" "$pid"
        for i in $(seq 1 200); do
            kill -0 "$pid" 2>/dev/null || break
            sleep 0.1
        done
    fi
    rm -f "$file"
}
stop web TERM node
stop sns TERM node
stop parse TERM node
stop pg INT postgres
echo "local backend stopped"
