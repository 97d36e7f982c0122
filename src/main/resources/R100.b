
Main Menu,3,Play,-,92,Select Stage,Select City,14,Next City,-,15,Previous City,-,1,Options,Options,91,Help,Help,90,High Scores,High Scores,100,GameRoom,-,1,Exit,Exit Game
New York,16,1,0,16,2,1,16,3,2,16,4,3,16,5,4,16,6,5,16,7,6,16,8,7,16,9,8,16,10,9,16,11,10,92,Back,Select City
London,16,13,0,16,14,1,16,15,2,16,16,3,16,17,4,16,18,5,16,19,6,16,20,7,16,21,8,16,22,9,16,23,10,92,Back,Select City
Paris,16,25,0,16,26,1,16,27,2,16,28,3,16,29,4,16,30,5,16,31,6,16,32,7,16,33,8,16,34,9,16,35,10,92,Back,Select City
Moscow,16,37,0,16,38,1,16,39,2,16,40,3,16,41,4,16,42,5,16,43,6,16,44,7,16,45,8,16,46,9,16,47,10,92,Back,Select City
Seoul,16,49,0,16,50,1,16,51,2,16,52,3,16,53,4,16,54,5,16,55,6,16,56,7,16,57,8,16,58,9,16,59,10,92,Back,Select City
Select City,92,0,New York,92,12,London,92,24,Paris,92,36,Moscow,92,48,Seoul,1,Back,Main Menu
Start Stage,3,Start,-,99,Record,4,1,Back,Main Menu
Options,7,Music On,-,136,Music Off,-,9,Vibration On,-,138,Vibration Off,-,12,Normal Difficulty,-,139,Expert Difficulty,-,23,Indicator Front,-,152,Indicator Rear,-,1,Back,Main Menu
Help,99,Steer Controls,104,99,Cycle Controls,105,99,How to Play,101,99,Scoring,102,99,Results,103
High Scores,99,Normal,100,99,Expert,101
Exit Game,4,Yes,-,1,Back,Main Menu
Pause Menu,17,Resume,-,18,Restart,-,7,Music On,-,136,Music Off,-,91,Help,Help,19,Change Stage,-,20,Main Menu,-
Level Done,99,Deliveries,0,99,Passengers,1,99,Full Trains,2,99,Pick-ups,3,99,Record,4,21,Next Stage,-,18,Replay,-,20,Main Menu,-
Last Level,99,Deliveries,0,99,Passengers,1,99,Full Trains,2,99,Pick-ups,3,99,Record,4,21,Last Stage,-,18,Replay,-,20,Main Menu,-
New York Done,99,Deliveries,0,99,Passengers,1,99,Full Trains,2,99,Pick-ups,3,99,Record,4,22,On to London,-,18,Replay,-,20,Main Menu,-
London Done,99,Deliveries,0,99,Passengers,1,99,Full Trains,2,99,Pick-ups,3,99,Record,4,22,On to Paris,-,18,Replay,-,20,Main Menu,-
Paris Done,99,Deliveries,0,99,Passengers,1,99,Full Trains,2,99,Pick-ups,3,99,Record,4,22,On to Moscow,-,18,Replay,-,20,Main Menu,-
Moscow Done,99,Deliveries,0,99,Passengers,1,99,Full Trains,2,99,Pick-ups,3,99,Record,4,22,On to Seoul,-,18,Replay,-,20,Main Menu,-
Seoul Done,99,Deliveries,0,99,Passengers,1,99,Full Trains,2,99,Pick-ups,3,99,Record,4,99,All Cities Done,5,18,Replay,-,20,Main Menu,-
Too Many Crashes,99,Deliveries,0,99,Passengers,1,99,Full Trains,2,99,Pick-ups,3,99,Record,4,18,Retry,-,20,Main Menu,-
Stations Overflowed,99,Deliveries,0,99,Passengers,1,99,Full Trains,2,99,Pick-ups,3,99,Record,4,18,Retry,-,20,Main Menu,-
