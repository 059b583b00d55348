/*
 * Maps each one-letter world code to a display name and a worldIndex.
 */
package com.poc.foesnip.database

enum class WORLD_ENUM(val worldName: String, val worldIndex: Int) {
    A("Arvahall", 1),
    B("Brisgard", 2),
    C("Cirgard", 3),
    D("Dinegu", 4),
    E("East-Nagach", 5),
    F("Fel Dranghyr", 6),
    G("Greifental", 7),
    H("Houndsmoor", 8),
    J("Jaims", 9),
    K("Korch", 10),
    L("Langendorn", 11),
    M("Mount Killmore", 12),
    N("Noarsil", 13),
    O("Odhrovar", 14),
    P("Parkog", 15),
    Q("Qunrir", 16),
    R("Rugnir", 17),
    S("Sinerania", 18),
    T("Tuulech", 19),
    U("Uceria", 20),
    V("Vingrid", 21),
    W("Walstrand", 22),
    X("Xyr", 23),
    Y("Y????", 24);
}
