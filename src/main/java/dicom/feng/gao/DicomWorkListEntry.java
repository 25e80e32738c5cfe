/*
 * Holds the patient, study, series and image strings of one received file, taken in that order
 * from a four-element array; a null array or any other length leaves all four fields null.
 */
package dicom.feng.gao;

public class DicomWorkListEntry
{
	private String m_patient;
	private String m_study;
	private String m_series;
	private String m_imageFile;

	public DicomWorkListEntry(String[] file)
	{
		if(file != null && file.length == 4)
		{
			m_patient = file[0];
			m_study = file[1];
			m_series = file[2];
			m_imageFile = file[3];
		}
	}
	
	public String getPatient()
	{
		return m_patient;
	}
	
	public String getStudy()
	{
		return m_study;
	}
	
	public String getSeries()
	{
		return m_series;
	}
	
	public String getImage()
	{
		return m_imageFile;
	}
}
