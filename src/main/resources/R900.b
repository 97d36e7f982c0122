
New York
Times Square
Grand Central
Union Square
Wall Street
Canal Street
Penn Station
Herald Square
Bowling Green
Fulton Street
Columbus Circle
Coney Island
London
Baker Street
Oxford Circus
King's Cross
Waterloo
Victoria
Paddington
Westminster
Bank
Piccadilly
Liverpool Street
Angel
Paris
Chatelet
Opera
Bastille
Concorde
Nation
Republique
Montparnasse
Etoile
Pigalle
Invalides
Gare du Nord
Moscow
Arbatskaya
Kurskaya
Kievskaya
Teatralnaya
Mayakovskaya
Belorusskaya
Park Kultury
Smolenskaya
Komsomolskaya
Novoslobodskaya
Ploshad Revolutsii
Seoul
City Hall
Jonggak
Gangnam
Myeongdong
Dongdaemun
Hongik Univ
Sinchon
Jamsil
Seoul Station
Itaewon
Yeouido
