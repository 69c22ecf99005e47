package com.obtalor.warboardnative

// ── Running war snapshot ──────────────────────────────────────────────────────
//
// Represents the state of an ongoing war.
//
// Fields:
//   warId                — war identifier
//   enemyFactionId       — faction ID of the opposing faction
//   enemyFactionName     — name of the opposing faction, if known
//   myScore              — our current war score
//   enemyScore           — enemy faction's current war score
//   warStart             — when the war began, if known
//   warOrigTarget        — original war target, if known
//   currentTarget        — current war target, if known
//   chainCurrent         — current chain count, if known
//   chainCooldown        — chain cooldown, if known
//   chainTimeout         — chain timeout, if known
//   chainTimeoutDeadlineMs  — epoch-ms when the chain timeout expires (0 = none)
//   chainCooldownDeadlineMs — epoch-ms when the chain cooldown expires (0 = none)
//   warEnded             — true once the war has ended
//   targets              — list of enemy targets
// ─────────────────────────────────────────────────────────────────────────────

data class WarSnapshot(
    val warId            : String,
    val enemyFactionId   : String,
    val enemyFactionName : String?        = null,
    val myScore          : Int            = 0,
    val enemyScore       : Int            = 0,
    val warStart         : Long?          = null,
    val warOrigTarget    : Int?           = null,
    val currentTarget    : Int?           = null,
    val chainCurrent     : Int?           = null,
    val chainCooldown         : Long?          = null,
    val chainTimeout          : Long?          = null,
    // Absolute deadlines in epoch-milliseconds; 0 means no deadline is set.
    val chainTimeoutDeadlineMs  : Long           = 0L,
    val chainCooldownDeadlineMs : Long           = 0L,
    val warEnded         : Boolean        = false,
    val targets          : List<EnemyTarget>
)
