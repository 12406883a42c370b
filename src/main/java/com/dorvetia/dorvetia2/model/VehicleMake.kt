package com.dorvetia.dorvetia2.model

// The color screen reads the "MAKE" extra that the make screen wrote as models.VehicleMake: one
// class, so the parcel casts back.
typealias VehicleMake = com.dorvetia.dorvetia2.models.VehicleMake
