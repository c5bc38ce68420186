// Reads a few facts about this machine and prints them.
say("Dave runs on " + OSName() + ", in " + gwd());
say("Unix: " + isUnix() + ", Windows: " + isWindows() + ", Mac: " + isMac());
say("sh on PATH: " + detect("sh") + ", tar on PATH: " + detect("tar"));
say("Functions: " + methods());
