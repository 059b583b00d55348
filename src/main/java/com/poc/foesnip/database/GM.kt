/*
 * Entries with the same rewardId share the rows of the reward table, so a new monument takes its
 * group's rewardId. shortName must stay stable, because snips already stored keep the old name.
 */
package com.poc.foesnip.database

/**
 * The great monuments, by the name the game shows in French. shortName is the name a Snip is
 * stored under, rewardId the reward scheme of the reward table (monuments of one era group give the
 * same rewards per level). NONE stands for "no monument read yet".
 */
enum class GM(val displayName: String, val shortName: String, val rewardId: Int) {
    NONE("---", "---", 0),
    /**
     * rewardId 1 covers four monuments, and in this group the shortName matches the constant name.
     */
    ZEUS("Statue de Zeus", "ZEUS", 1),
    BABEL("Tour de Babel", "BABEL", 1),
    COLISEE("Colisée", "COLISEE", 1),
    PHARE("Phare d'Alexandrie", "PHARE", 1),
    /**
     * rewardId 2 covers seven monuments. SOPHIE, SMARC and SBASILE are the stored names, not the
     * constant names.
     */
    SAINTE_SOPHIE("Sainte-Sophie", "SOPHIE", 2),
    AIX("Cathédrale d'Aix-la-Chapelle", "AIX", 2),
    SAINT_MARC("Basilique Saint-Marc", "SMARC", 2),
    NOTRE_DAME("Notre-Dame", "NOTREDAME", 2),
    GALATA("Tour de Galata", "GALATA", 2),
    SAINT_BASILE("Cathédrale Saint-Basile", "SBASILE", 2),
    CASTEL("Castel del Monte", "CASTEL", 2),
    /**
     * rewardId 3 covers six monuments, and FRAUEN and RAH are the stored names.
     */
    DEAL("Château de Deal", "DEAL", 3),
    FRAUENKIRCHE("Frauenkirche de Dresde", "FRAUEN", 3),
    CAPITOLE("Capitole", "CAPITOLE", 3),
    ROYAL_ALBERT_HALL("Royal Albert Hall", "RAH", 3),
    FRONTENAC("Château Frontenac", "FRONTENAC", 3),
    ALCATRAZ("Alcatraz", "ALCATRAZ", 3),
    /**
     * rewardId 4 covers six monuments.
     */
    SPACE_NEEDLE("Space Needle", "NEEDLE", 4),
    ATOMIUM("Atomium", "ATOMIUM", 4),
    CAP_CANAVERAL("Cap Canaveral", "CANAVERAL", 4),
    HABITAT("L'Habitat", "HABITAT", 4),
    LOTUS("Temple du Lotus", "LOTUS", 4),
    INNOVATION("Tour de l'innovation", "INNOVATION", 4),
    /**
     * rewardId 5 covers four monuments, and ARCHE is stored as ARC.
     */
    TREVE("Tour de la trêve", "TREVE", 5),
    VOYAGER("Voyager V1", "VOYAGER", 5),
    ARCHE("L'Arche", "ARC", 5),
    FORET_TROPICALE("Projet forêt tropicale", "FORET", 5),
    /**
     * rewardId 6 covers eight monuments, the largest group.
     */
    GAIA("Statue de Gaïa", "GAIA", 6),
    ORANGERIE("Orangerie arctique", "ORANGERIE", 6),
    SEMENCES("Réserve mondiale de semences", "SEMENCES", 6),
    ATLANTIDE("Musée de l'Atlantide", "ATLANTIDE", 6),
    KRAKEN("Kraken", "KRAKEN", 6),
    GALAXIE("La Galaxie bleue", "GALAXIE", 6),
    TERRE_CUITE("Armée de terre cuite", "TERRECUITE", 6),
    HIMEJI("Château d'Himeji", "HIMEJI", 6),
    /**
     * rewardId 7 covers two monuments, and rewardId 8 below covers three.
     */
    PORTE_VAISSEAU("Porte-vaisseau spatial", "PORTEVAISSEAU", 7),
    VIRGO("Projet Virgo", "VIRGO", 7),
    OBSERVATOIRE("Observatoire", "OBSERVATOIRE", 8),
    TEMPLE_RELIQUES("Temple des reliques", "RELIQUES", 8),
    ORACLE("Oracle de Delphes", "ORACLE", 8);
}
