@echo off
rem Windows start named by the autorun Run entry: run.bat <drive letter> <folder>
%1:
cd "%~2"
start javaw -jar printAgent.jar
