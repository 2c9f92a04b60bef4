/** The declared type of LizardCanvas.config; the game keeps no settings in it. */
class Config {
}
