
%W%cHOW TO PLAY%x%x
%-
Every city is a subway map of trains, junctions and coloured platforms. Bring each train to the platforms of its colour: there its cars unload and the waiting passengers get on.

A waiting train starts when you tell it to, and runs on until it reaches a platform or the end of the line. Switch the junctions to send it the right way. Trains that meet crash, and too many crashes lose the stage.

Passengers keep coming to the platforms. Close a platform and trains pass it by. When more than half of the platforms overflow, the stage is lost.

Make the deliveries the stage asks for to win it. A won stage opens the next one; the last stage of a city opens the next city.
