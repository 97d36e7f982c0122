
%W%cCYCLE CONTROLS%x%x
%-
These keys are used in play while this page is the one shown; turn the page for the other set.

%OUp / Down%x
Select the next or the previous train, junction or platform.
%OLeft / Right%x
Turn a waiting train around.
%OFire or #%x
Start a waiting train the way it faces, switch a junction, or close or open a platform.
%O1 2 3 / 4 5 6%x
Next / previous train, junction, platform.
%O7 8 9 / 0%x
Select only trains, junctions or platforms / anything.
%OLeft soft key%x
Pause.
