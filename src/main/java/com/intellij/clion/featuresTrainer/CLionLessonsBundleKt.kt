package com.intellij.clion.featuresTrainer
