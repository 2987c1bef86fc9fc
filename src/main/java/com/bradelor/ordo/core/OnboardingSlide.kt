package com.bradelor.ordo.core

/** 引导页的一页：标题与正文。 */
data class OnboardingSlide(val title: String, val body: String)
