
%W%cRESULTS%x%x
%-
After a stage its result lists:
%ODeliveries%x
the stops that unloaded cars,
%OPassengers%x
the passengers taken off platforms,
%OFull Trains%x
the deliveries of all three cars,
%OPick-ups%x
the pick-ups that scored.

%ORecord%x
X: the score target was met.
S: the stage was won without a crash.
C: the stage was completed.
The stage lists tick these in their X, S and C boxes; the city list counts them and adds up the best scores.

Normal and Expert keep their own stages, cities and tables. The selection shows on the main menu: Next City and Previous City move it.
