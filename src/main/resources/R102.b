
%W%cSCORING%x%x
%-
%OUnloading%x
One car at its platform gives 100 points, two cars 300 and a full train of three cars 600.

%OPassengers%x
Every passenger a train takes off a platform gives 10 points.

%OPick-ups%x
Run a train over a pick-up on the track. In a row they give 100, 200, 300, 400 and then 500 points each; others give 50, 100 or 200 points, take back one crash or hurry the trains along for three seconds. One kind costs 100 points.

%OHigh scores%x
Each difficulty keeps a table of its ten best stage scores, with the date and time.
