package com.dorvetia.dorvetia2.model

// One class for the time slot: the wash screens name it here, the checkout and business screens in
// models.
typealias TimeSlot = com.dorvetia.dorvetia2.models.TimeSlot
