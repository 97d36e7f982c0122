
%W%cSTEER CONTROLS%x%x
%-
These keys are used in play while this page is the one shown; turn the page for the other set.

%OArrows%x
Select the nearest train, junction or platform in that direction.
%OFire or #%x
Start a waiting train forwards, switch a junction, or close or open a platform.
%ORight soft key%x
REVERSE: start a waiting train backwards.
%O1 2 3 / 4 5 6%x
Next / previous train, junction, platform.
%O7 8 9 / 0%x
The arrows pick only trains, junctions or platforms / anything.
%OLeft soft key%x
Pause.
