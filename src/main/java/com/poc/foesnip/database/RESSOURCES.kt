/*
 * Entries come five per era, ereId 1 to 8, so ordinal / 5 + 1 equals ereId while this order is
 * kept. For example, COKE at ordinal 30 gives 7.
 */
package com.poc.foesnip.database

/**
 * The goods of the guild treasury, era by era in the order the treasury lists them. displayName
 * is the label the game shows, shortName the name a Ressource row is stored under, ereId the era.
 */
enum class RESSOURCES(val displayName: String, val shortName: String, val ereId: Int) {
    /**
     * shortName equals displayName for most goods. A few later rows store a shorter name than
     * their label.
     */
    TEINTURE("Teinture", "Teinture", 1),
    BOIS("Bois", "Bois", 1),
    MARBRE("Marbre", "Marbre", 1),
    PIERRE("Pierre", "Pierre", 1),
    VIN("Vin", "Vin", 1),
    TISSU("Tissu", "Tissu", 2),
    /**
     * Stored as Ébène, not as the full label.
     */
    EBENE("Bois d'ébène", "Ébène", 2),
    FER("Fer", "Fer", 2),
    BIJOUX("Bijoux", "Bijoux", 2),
    CALCAIRE("Calcaire", "Calcaire", 2),
    CUIVRE("Cuivre", "Cuivre", 3),
    OR("Or", "Or", 3),
    GRANIT("Granit", "Granit", 3),
    MIEL("Miel", "Miel", 3),
    ALBATRE("Albâtre", "Albâtre", 3),
    BRIQUE("Briques", "Briques", 4),
    VERRE("Verre", "Verre", 4),
    HERBES("Herbes", "Herbes", 4),
    CORDES("Cordes", "Cordes", 4),
    SEL("Sel", "Sel", 4),
    BASALTE("Basalte", "Basalte", 5),
    LAITON("Laiton", "Laiton", 5),
    POUDRE("Poudre à canon", "Poudre", 5),
    SOIE("Soie", "Soie", 5),
    TALC("Talc", "Talc", 5),
    CAFE("Café", "Café", 6),
    PAPIER("Papier", "Papier", 6),
    PORCELAINE("Porcelaine", "Porcelaine", 6),
    GOUDRON("Goudron", "Goudron", 6),
    /**
     * Stored as Fil, not as the full label.
     */
    FIL("Fil de fer", "Fil", 6),
    COKE("Coke", "Coke", 7),
    ENGRAIS("Engrais", "Engrais", 7),
    CAOUTCHOUC("Caoutchouc", "Caoutchouc", 7),
    TEXTILES("Textiles", "Textiles", 7),
    HUILE("Huile de baleine", "Huile", 7),
    AMIANTE("Amiante", "Amiante", 8),
    EXPLOSIFS("Explosifs", "Explosifs", 8),
    ESSENCE("Essence", "Essence", 8),
    /**
     * Several stored names carry accents, such as Ébène, Albâtre and Pièces, so matching them
     * needs the exact characters.
     */
    PIECES("Pièces mécaniques", "Pièces", 8),
    PETROLE("Pétrole", "Pétrole", 8)
}
